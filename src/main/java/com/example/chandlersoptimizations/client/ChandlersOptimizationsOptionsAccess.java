/*
 * Declares two getters, each returning an OptionBoolean that an implementing options object must
 * supply.
 */
package com.example.chandlersoptimizations.client;

import net.minecraft.client.option.OptionBoolean;

public interface ChandlersOptimizationsOptionsAccess {
    OptionBoolean chandlersoptimizations$getBuildFrustumCullingOption();

    OptionBoolean chandlersoptimizations$getHoleFillingOption();
}
