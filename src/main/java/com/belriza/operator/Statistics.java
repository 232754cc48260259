package com.belriza.operator;

import java.util.Arrays;

/**
 * Summary statistics over the first {@code count} elements of a scratch
 * buffer.
 *
 * <p>{@code median} and {@code majority} reorder the buffer and overwrite
 * its leading slots. Where a plain sum overflows, {@code mean},
 * {@code variance} and {@code standardDeviation} work on values scaled by a
 * power of two derived from the largest magnitude and scale the result back.
 */
final class Statistics {

	private Statistics() {
	}

	/** |v| bound under which all sums/products below are exact. */
	private static final double INTEGER_LIMIT = 9007199254740992.0; // 2^53

	static double mean(double[] buf, int count) {
		double s = 0;
		double max = 0;
		for (int i = 0; i < count; i++) {
			// single scan: plain sum + largest magnitude
			s += buf[i];
			max = Math.max(max, Math.abs(buf[i]));
		}
		// With count 0 this divides 0 by 0 and returns NaN.
		if (Double.isFinite(s)) {
			return s / count;
		}
		// sum overflowed: average the values scaled down by max's exponent
		int e = Math.getExponent(max);
		s = 0;
		for (int i = 0; i < count; i++) {
			s += Math.scalb(buf[i], -e);
		}
		max = Math.scalb(max, -e);
		// The clamp stops rounding from pushing the mean past the largest magnitude.
		return Math.scalb(Math.max(-max, Math.min(max, s / count)), e);
	}

	static double sum(double[] buf, int count) {
		double s = 0;
		for (int i = 0; i < count; i++) {
			s += buf[i];
		}
		return s;
	}

	static double min(double[] buf, int count) {
		double m = buf[0];
		for (int i = 1; i < count; i++) {
			if (buf[i] < m) {
				m = buf[i];
			}
		}
		return m;
	}

	static double max(double[] buf, int count) {
		double m = buf[0];
		for (int i = 1; i < count; i++) {
			if (buf[i] > m) {
				m = buf[i];
			}
		}
		return m;
	}

	/**
	 * Population standard deviation over {@code count} samples. Unless the
	 * exact integer path applies, mean and variance are calculated from the
	 * values scaled by 2^-e (e = exponent of the largest magnitude) and the
	 * result is scaled back through Math.scalb.
	 */
	static double standardDeviation(double[] buf, int count) {
		double v = integerVariance(buf, count);
		if (!Double.isNaN(v)) {
			return Math.sqrt(v); // exact integer arithmetic
		}
		int e = exponentOf(buf, count);
		return Math.scalb(Math.sqrt(normalizedVariance(buf, count, e)), e);
	}

	/** Population variance over {@code count} samples. */
	static double variance(double[] buf, int count) {
		double v = integerVariance(buf, count);
		if (!Double.isNaN(v)) {
			return v;
		}
		int e = exponentOf(buf, count);
		// Variance is quadratic in the values, so it is scaled back by 2^(2e), not 2^e.
		return Math.scalb(normalizedVariance(buf, count, e), 2 * e);
	}

	/**
	 * Exact variance of integer-valued samples: {@code
	 * (n * sum(v^2) - (sum v)^2) / n^2}. Values must be exact integers within
	 * +/- 2^53 and all accumulations must fit a long; returns NaN otherwise
	 * (non-integer or overflow).
	 */
	private static double integerVariance(double[] buf, int count) {
		long lsum = 0;
		long sumSq = 0;
		try {
			for (int i = 0; i < count; i++) {
				double v = buf[i];
				// NaN, infinities, fractions and values beyond 2^53 all fall back to the scaled
				// path.
				if (v != Math.rint(v) || Math.abs(v) > INTEGER_LIMIT) {
					return Double.NaN;
				}
				long iv = (long) v;
				lsum = Math.addExact(lsum, iv);
				sumSq = Math.addExact(sumSq, Math.multiplyExact(iv, iv));
			}
			// Example for {1, 2, 3}: n = 3, sum of squares 14, sum 6. That gives (42 - 36) / 9 =
			// 0.667.
			return Math.subtractExact(
					Math.multiplyExact((long) count, sumSq),
					Math.multiplyExact(lsum, lsum))
					/ ((double) count * count);
		} catch (ArithmeticException e) {
			return Double.NaN;
		}
	}

	private static int exponentOf(double[] buf, int count) {
		double max = 0;
		for (int i = 0; i < count; i++) {
			max = Math.max(max, Math.abs(buf[i]));
		}
		// All-zero input keeps e at 0, so no scaling happens.
		return max == 0 ? 0 : Math.getExponent(max);
	}

	private static double normalizedVariance(double[] buf, int count, int e) {
		// single scan: normalized sum and min/max together
		double sum = 0;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			double v = Math.scalb(buf[i], -e);
			sum += v;
			if (v < min) {
				min = v;
			}
			if (v > max) {
				max = v;
			}
		}
		// Equal samples return exactly 0, with no rounding residue from the second pass.
		if (min == max) {
			return 0; // all samples equal
		}
		// pass 2: squared deviations of the scaled values
		double mean = sum / count;
		double varSum = 0;
		for (int i = 0; i < count; i++) {
			double var = Math.scalb(buf[i], -e) - mean;
			varSum += var * var;
		}
		return varSum / count;
	}

	/**
	 * Majority value: most frequently occurring element; ties → average.
	 * Sorts {@code buf[0..count)} in place and compacts the tied values into
	 * {@code buf[0..k)}, returning {@code mean(buf, k)} — a single winner
	 * returns itself.
	 */
	static double majority(double[] buf, int count) {
		Arrays.sort(buf, 0, count);
		int bestFreq = 0;
		int k = 0;
		// After the sort, equal values form runs. Writes go only to buf[k] with k ≤ i, so no
		// unread slot is overwritten. Example: {3,1,3,1,2} ties 1 and 3 and returns 2.
		for (int i = 0; i < count; ) {
			double v = buf[i];
			int j = i + 1;
			while (j < count && buf[j] == v) {
				j++;
			}
			int freq = j - i;
			if (freq > bestFreq) {
				bestFreq = freq;
				k = 0;
				buf[k++] = v;
			} else if (freq == bestFreq) {
				buf[k++] = v;
			}
			i = j;
		}
		// With count 0, k stays 0 and mean returns NaN.
		if (k == 1) {
			return buf[0]; // average of one element is itself
		}
		return mean(buf, k);
	}

	/**
	 * Median: middle value; even n → average of the two central values.
	 * Rearranges {@code buf[0..count)} in place via quickselect instead of a
	 * full sort.
	 */
	static double median(double[] buf, int count) {
		// For even count, target is the upper middle. After select, buf[0..target) holds the
		// smaller values, and their maximum is the lower middle. Example: {4,1,3,2} gives 2 and 3,
		// so the median is 2.5.
		int target = count / 2;
		select(buf, count, target);
		double mid = buf[target];
		if ((count & 1) == 1) {
			return mid;
		}
		// even-count average, reusing two scratch slots as the pair
		double a = buf[0];
		for (int x = 1; x < target; x++) {
			if (buf[x] > a) {
				a = buf[x];
			}
		}
		buf[0] = a;
		buf[1] = mid;
		return mean(buf, 2);
	}

	/**
	 * Quickselect: moves the element of rank {@code target} to
	 * {@code buf[target]}, with smaller-or-equal values before it.
	 */
	private static void select(double[] buf, int count, int target) {
		int left = 0, right = count - 1;
		while (right > left) {
			// Ranges shorter than 12 elements are cheaper to finish with insertion sort.
			if (right - left < 12) {
				insertionSort(buf, left, right);
				return;
			}
			// median-of-3 pivot: order lo, mid, hi
			int mid = left + right >>> 1;
			if (buf[mid] < buf[left]) {
				swap(buf, mid, left);
			}
			if (buf[right] < buf[left]) {
				swap(buf, right, left);
			}
			if (buf[right] < buf[mid]) {
				swap(buf, right, mid);
			}
			double pivot = buf[mid];
			int i = left, j = right;
			while (i <= j) {
				while (buf[i] < pivot) {
					i++;
				}
				while (buf[j] > pivot) {
					j--;
				}
				if (i <= j) {
					swap(buf, i++, j--);
				}
			}
			// After partitioning, j < i. buf[left..j] ≤ pivot, buf[i..right] ≥ pivot, and anything
			// between equals the pivot.
			if (target <= j) {
				right = j;
				continue;
			}
			if (target < i) {
				return; // target landed in the block equal to the pivot
			}
			left = i;
		}
	}

	/** Insertion sort of {@code buf[lo..hi]}. */
	private static void insertionSort(double[] buf, int lo, int hi) {
		for (int i = lo + 1; i <= hi; i++) {
			double v = buf[i];
			int j = i - 1;
			while (j >= lo && buf[j] > v) {
				buf[j + 1] = buf[j--];
			}
			buf[j + 1] = v;
		}
	}

	private static void swap(double[] buf, int a, int b) {
		double t = buf[a]; buf[a] = buf[b]; buf[b] = t;
	}
}
