package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.core.util.helper.MathHelper;

/**
 * Walks square rings of offsets outward from the center. Ring r holds 8r cells and ring 0 is the
 * single center. Within a ring, cells are visited alternately on both sides of a start cell facing
 * the view direction.
 */
public final class SquareRingCursor {
	private int radius = 0;
	private int phaseStep = 0;
	private int ringStartStep = 0;
	/**
	 * -1 marks ringStartStep as stale until ensureRingStartStep recomputes it for the current
	 * radius.
	 */
	private int ringStartRadius = -1;

	public int radius() {
		return this.radius;
	}

	public int phaseStep() {
		return this.phaseStep;
	}

	public int ringStartStep() {
		return this.ringStartStep;
	}

	public void reset() {
		this.radius = 0;
		this.phaseStep = 0;
		this.ringStartStep = 0;
		this.ringStartRadius = -1;
	}

	public void setState(int radius, int phaseStep, int ringStartStep) {
		this.radius = Math.max(radius, 0);
		this.phaseStep = Math.max(phaseStep, 0);
		this.ringStartStep = Math.max(ringStartStep, 0);
		this.ringStartRadius = -1;
	}

	public void restartAtCurrentFrontier() {
		this.phaseStep = 0;
		this.ringStartStep = 0;
		this.ringStartRadius = -1;
	}

	public void invalidateRingStart() {
		this.ringStartRadius = -1;
	}

	public void advanceToNextRing() {
		++this.radius;
		this.phaseStep = 0;
		this.ringStartRadius = -1;
	}

	public void advance() {
		if (this.radius == 0) {
			this.radius = 1;
			this.phaseStep = 0;
			this.ringStartRadius = -1;
			return;
		}

		++this.phaseStep;
		int ringSize = getRingSize(this.radius);
		while (this.phaseStep >= ringSize) {
			++this.radius;
			this.phaseStep = 0;
			this.ringStartRadius = -1;
			ringSize = getRingSize(this.radius);
		}
	}

	public void ensureRingStartStep(double viewX, double viewZ) {
		if (this.radius <= 0) {
			this.ringStartStep = 0;
			this.ringStartRadius = 0;
			return;
		}
		if (this.ringStartRadius == this.radius) {
			return;
		}
		this.ringStartStep = getStartStep(this.radius, viewX, viewZ);
		this.ringStartRadius = this.radius;
	}

	public int currentDx() {
		if (this.radius == 0) {
			return 0;
		}
		return getDx(this.radius, this.currentPerimeterStep());
	}

	public int currentDz() {
		if (this.radius == 0) {
			return 0;
		}
		return getDz(this.radius, this.currentPerimeterStep());
	}

	/**
	 * Uses ringStartStep as it stands, so ensureRingStartStep must run after the radius changes,
	 * or the previous ring's start is reused.
	 */
	private int currentPerimeterStep() {
		int ringSize = getRingSize(this.radius);
		// Over phaseStep 0..8r-1 the offsets 0, +1, -1, ..., +4r hit each perimeter step once,
		// since +4r and -4r coincide modulo 8r.
		int centeredOffset = getCenteredPerimeterOffset(this.phaseStep);
		return Math.floorMod(this.ringStartStep + centeredOffset, ringSize);
	}

	public static int getRingSize(int radius) {
		if (radius <= 0) {
			return 1;
		}
		return radius * 8;
	}

	// Maps the view direction onto the ring's perimeter and returns the matching perimeter step.
	public static int getStartStep(int radius, double viewX, double viewZ) {
		if (radius <= 0) {
			return 0;
		}

		double absViewX = Math.abs(viewX);
		double absViewZ = Math.abs(viewZ);
		// A zero view starts at step r, which is (r,0), the middle of the +X edge.
		if (absViewX <= 1.0E-6 && absViewZ <= 1.0E-6) {
			return radius;
		}

		// Scaling the larger component to the radius projects the direction onto the square.
		double scale = radius / Math.max(absViewX, absViewZ);
		double perimeterX = viewX * scale;
		double perimeterZ = viewZ * scale;
		double edgeDelta = Math.abs(absViewX - absViewZ);
		// Exact diagonals map to the corners: step 0 is (r,-r), 2r is (r,r), 4r is (-r,r), 6r is
		// (-r,-r).
		if (edgeDelta <= 1.0E-6) {
			if (perimeterX >= 0.0) {
				return perimeterZ >= 0.0 ? radius * 2 : 0;
			}
			return perimeterZ >= 0.0 ? radius * 4 : radius * 6;
		}

		int edgeLength = radius * 2;
		if (absViewX > absViewZ) {
			int edgeStep = MathHelper.clamp((int) Math.round(perimeterZ + radius), 0, edgeLength - 1);
			if (perimeterX >= 0.0) {
				return edgeStep;
			}
			return radius * 4 + MathHelper.clamp((int) Math.round(radius - perimeterZ), 0, edgeLength - 1);
		}

		int edgeStep = MathHelper.clamp((int) Math.round(radius - perimeterX), 0, edgeLength - 1);
		if (perimeterZ >= 0.0) {
			return radius * 2 + edgeStep;
		}
		return radius * 6 + MathHelper.clamp((int) Math.round(perimeterX + radius), 0, edgeLength - 1);
	}

	/**
	 * Steps run along four edges of 2r each. For r=1, steps 0..7 give (dx,dz) =
	 * (1,-1),(1,0),(1,1),(0,1),(-1,1),(-1,0),(-1,-1),(0,-1).
	 */
	public static int getDx(int radius, int perimeterStep) {
		if (radius <= 0) {
			return 0;
		}

		int edgeLength = radius * 2;
		int step = Math.floorMod(perimeterStep, edgeLength * 4);
		if (step < edgeLength) {
			return radius;
		}
		step -= edgeLength;
		if (step < edgeLength) {
			return radius - step;
		}
		step -= edgeLength;
		if (step < edgeLength) {
			return -radius;
		}
		step -= edgeLength;
		return -radius + step;
	}

	public static int getDz(int radius, int perimeterStep) {
		if (radius <= 0) {
			return 0;
		}

		int edgeLength = radius * 2;
		int step = Math.floorMod(perimeterStep, edgeLength * 4);
		if (step < edgeLength) {
			return -radius + step;
		}
		step -= edgeLength;
		if (step < edgeLength) {
			return radius;
		}
		step -= edgeLength;
		if (step < edgeLength) {
			return radius - step;
		}
		return -radius;
	}

	// Alternates around the start: 0, +1, -1, +2, -2, ...
	public static int getCenteredPerimeterOffset(int perimeterIndex) {
		if (perimeterIndex <= 0) {
			return 0;
		}
		int offset = (perimeterIndex + 1) / 2;
		return (perimeterIndex & 1) == 1 ? offset : -offset;
	}
}
