// Stand-in for Better Than Adventure (the game is not served by any registry): the list of saves.
package net.minecraft.core.world.save;

import java.util.List;

public interface ISaveFormat {
    List<SaveFile> getSaveFileList();
}
