/*
 * Generates axis tick positions as lazily iterated floats. rangeTicks rounds a linear interval's
 * spacing and walks it with StepTicks. create works in log10 units: it repeats a per-decade
 * fraction table from floor(start) up to end with LinearTicks, or, for spans under one decade,
 * takes rangeTicks in linear space and maps each tick back through log10 in LogTicks. Each
 * iterator() call returns a new iterator.
 */
package org.alrerio.spectrum.views;

import java.util.Iterator;

abstract class AxisTicks implements Iterable<Float> {

	
	/**
	 * Integer digits of the larger magnitude; e.g. 0..250 gives floor(log10 250)+1 = 3, while
	 * magnitudes under 10, zero included, give 1.
	 */
	public static int digitCount(float start, float end) {
        return Math.max(1, (int) Math.floor(Math.log10(Math.max(Math.abs(start), Math.abs(end)))) + 1);
	}
	
	/**
	 * E.g. 0..1 with step 10 gives spacing 0.1, so ceil(1)+1 = 2 decimals; wide spacings clamp to
	 * 0.
	 */
	public static int fractionDigitCount(float start, float end, float step) {
        return Math.max(0, (int)Math.ceil (-(float)Math.log10((end - start) / step)) + 1);
	}
	
	/**
	 * Rounds the raw spacing's mantissa to 1, 2, 2.5, 5 or 10; e.g. 0..100 with step 7 gives
	 * 14.29, norm 1.43, spacing 10, and ticks 0, 10, ..., 100 starting at the first multiple at or
	 * above start.
	 */
	public static AxisTicks rangeTicks(float start, float end, float step) {
		float range = (end - start) / step;
		float digit = (float)Math.pow(10f, Math.floor(Math.log10(range)));
		float norm = range / digit;
		float mul = norm < 1.5f ? 1f : norm < 2.25f ? 2f : norm < 3.75f ? 2.5f : norm < 7.5f ? 5f : 10f;
		step = mul * digit;
		float rangeStart = (float)Math.ceil(start / step) * step;
        return new StepTicks(rangeStart, end, step);
	}
	
	// Bit n set selects the tick at log10(n) within a decade
	private static final int masks[] = new int[]{
		0x008, 
		0x014, 
		0x054, 
		0x0AC, 
		0x0BC, 
		0x17C, 
		0x1FC, 
	};

	private static final float zeroLog[] = new float[]{
		(float)Math.log10(1),
	};

	private static final float logDigits[] = new float[]{
		(float)Math.log10(1),
		(float)Math.log10(2),
		(float)Math.log10(3),
		(float)Math.log10(4),
		(float)Math.log10(5),
		(float)Math.log10(6),
		(float)Math.log10(7),
		(float)Math.log10(8),
		(float)Math.log10(9),
	};

	/**
	 * Valid for lineCount 2 to 8; slot 0 keeps its default 0 (the decade mark), so the mask must
	 * set exactly lineCount - 1 of bits 1 to 9.
	 */
	private static float[] maskedLogTicks(int lineCount) {
		assert(lineCount - 2 < masks.length && lineCount - 2 >= 0);
		int mask = masks[lineCount - 2];
		int pos = 1;
		float fractions[] = new float[lineCount];
		int count = logDigits.length;
		for (int i = 0; i < count; i++) {
			if ( (mask & (1 << (i + 1))) != 0 ) {
				fractions[pos] = logDigits[i];
				pos += 1;
			}
		}
		assert(pos == lineCount);
		return fractions;
	}
	
	/**
	 * Snaps the linear spacing like rangeTicks and recomputes the count; e.g. 15 lines: 0.6 snaps
	 * to 0.5, giving 18 ticks at log10 of 1, 1.5, ..., 9.5.
	 */
	private static float[] evenLogTicks(int lineCount) {
		float perLine = 9f / lineCount;
		float digit = (float)Math.pow(10f, Math.floor(Math.log10(perLine)));
		float norm = perLine / digit;
		float mul = norm < 1.5f ? 1f : norm < 2.25f ? 2f : norm < 3.75f ? 2.5f : norm < 7.5f ? 5f : 10f;
		perLine = mul * digit;
		lineCount = Math.round(9f / perLine);
		float fractions[] = new float[lineCount];
		float fraction = 1f;
		for (int i = 0; i < lineCount; i++) {
			fractions[i] = (float)Math.log10(fraction);
			fraction += perLine;
		}
		return fractions;
	}
	
	/**
	 * step divided by the span in decades gives lines per decade; e.g. 2 decades with step 10
	 * rounds to 5, using maskedLogTicks(5), or all nine digits when isLog is set.
	 */
	public static AxisTicks create(float start, float end, float step, boolean isLog) {
		float range = end - start;
		if (range < 1f) {
			return new LogTicks(start, end, step);
		}
		int lineCount = Math.round(step / range);
		float fractions[] = 
			lineCount < 2 ? zeroLog :
			lineCount < 9 && !isLog ? maskedLogTicks(lineCount) :
			lineCount < 20 ? logDigits : 
			evenLogTicks(lineCount / 2);
		// Decades are counted from the integer at or below start, so the first tick can lie below
		// start.
		int startRound = (int) Math.floor(start);
		return new LinearTicks(startRound, end, fractions);
	}
	
	
	private static class LogTicks extends AxisTicks {
		private final AxisTicks base;

		public LogTicks(float start, float end, float step) {
			base = AxisTicks.rangeTicks((float)Math.pow(10, start), (float)Math.pow(10, end), step);
		}
		@Override
		public Iterator<Float> iterator() {
			return new LogIterator(base.iterator());
		}
		
		private class LogIterator implements Iterator<Float> {
			private final Iterator<Float> base;

			public LogIterator(Iterator<Float> base) {
				this.base = base;
			}
			
			@Override
			public boolean hasNext() {
				return base.hasNext();
			}

			@Override
			public Float next() {
				// Maps each linear tick back to log10, the units of start and end.
				return (float)Math.log10(base.next());
			}

			@Override
			public void remove() {
				// The wrapped iterator always comes from StepTicks, whose remove throws
				// UnsupportedOperationException.
				base.remove();
			}
			
		}
	}
	
	private static class StepTicks extends AxisTicks {
		
		private final float start;
		private final float end;
		private final float step;

		public StepTicks(float start, float end, float step) {
			this.start = start;
			this.end = end;
			this.step = step;
		}

		@Override
		public Iterator<Float> iterator() {
			return new StepIterator(start, end, step);
		}

		private static class StepIterator implements Iterator<Float> {

			private int index = 0;
			private final float start;
			private final float end;
			private final float step;
			private float next;
			
			private StepIterator(float start, float end, float step) {
				this.start = start;
				this.end = end;
				this.step = step;
				next = start + index * step;
			}
			
			@Override
			public boolean hasNext() {
				return next <= end;
			}

			@Override
			public Float next() {
				float next = this.next;
				index += 1;
				// Recomputing from index instead of adding step each time keeps float rounding
				// from accumulating.
				this.next = start + index * step;
				return next;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		}
	}
	
	private static class LinearTicks extends AxisTicks {

		protected final float start;
		protected final float end;
		protected final float[] steps;

		public LinearTicks(float start, float end, float[] steps) {
			this.start = start;
			this.end = end;
			this.steps = steps;
		}

		@Override
		public Iterator<Float> iterator() {
			return new LinearIterator(start, end, steps);
		}

		private static class LinearIterator implements Iterator<Float> {

			private final float[] steps;
			private final float end;
			private int index = 0;
			private float base;
			private float next;

			public LinearIterator(float start, float end, float[] steps) {
				this.end = end;
				this.steps = steps;
				this.base = start;
				this.next = base + steps[index];
			}

			@Override
			public boolean hasNext() {
				return next <= end;
			}

			@Override
			public Float next() {
				float next = this.next;
				index += 1;
				// After the last fraction, moves up one decade; e.g. fractions {0, log10 2} from 0
				// give 0, 0.301, 1, 1.301, ...
				if (index >= steps.length) {
					base += 1f;
					index = 0;
				}
				this.next = base + steps[index];
				return next;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		}
		
	}

}
