/*
 * Represents signed numbers as a long scaled by 2^20 and does arithmetic on them in place, with
 * each mutating method returning this so calls chain. Instances come from a shared ObjectPool
 * through obtain and the from/copy factories and go back through release; temporaries made inside
 * a method are released before it returns. Long arguments pass through toRaw, which reads a long
 * with bit 62 flipped as an encoded raw value and any other long as an integer, so plain integers
 * and outputs of encodeRaw, encodeParts and encodeScaled share the same overloads. The static
 * block builds the pool before the constants, which are themselves pooled mutable instances.
 */
package neat.fixed;

import neat.core.PackedValue;
import neat.fixed.source.FixedSource;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledText;
import neat.util.TextBuilder;

/* Pooled fixed point number with 20 fractional bits.
 * A long argument with bit 62 flipped (see encodeRaw) is taken as an already encoded raw value,
 * any other long as an integer.
 */
public final class FixedPoint implements FixedValue, Poolable {
	/**
	 * Shared by every factory and by release; the static block creates it before any constant
	 * because each constant is acquired from it.
	 */
	private static ObjectPool pool;

	/**
	 * The constants are ordinary pooled, mutable instances, so a mutating call on one changes it
	 * for every user; derived constants therefore start from copyOf or a fresh factory.
	 */
	public static FixedPoint PI;
	public static FixedPoint TWO_PI;
	public static FixedPoint HALF_PI;
	public static FixedPoint ZERO;
	public static FixedPoint ONE;
	public static FixedPoint TWO;
	public static FixedPoint HALF;
	public static FixedPoint MINUS_HALF;
	public static FixedPoint MINUS_ONE;
	public static FixedPoint EPSILON;

	/**
	 * Flagged raw long, not a FixedPoint: encodeScaled(1, 0, -5) gives 1048576 / 100000 = 10 raw
	 * units, about 0.00001, and the long-taking overloads decode it back to 10.
	 */
	public static final long TOLERANCE;

	/**
	 * The number is raw / 2^20, so 1.0 is 1048576 and 0.5 is 524288.
	 */
	public long raw;
	/**
	 * Not part of equals or hashCode.
	 */
	public String label = null;

	private static Class reflectionClass;
	public static boolean enabled;
	private static String[] messages;

	static {
		messages = new String[4];
		String blob;
		blob = "";
		messages[0] = decode(blob);
		blob = "";
		messages[1] = decode(blob);
		blob = "";
		messages[2] = decode(blob);
		blob = "";
		messages[3] = decode(blob);
		pool = new ObjectPool(FixedPoint.class);
		// encodeParts(3, 141592) yields 3145728 + 148469 = 3294197 raw, about 3.141592, flagged so
		// that set(long) takes it as raw.
		PI = fromRaw(encodeParts(3, 141592));		// acquires a new slot from the pool
		TWO_PI = copyOf(PI).multiplyLong(2);
		HALF_PI = copyOf(PI).divideLong(2);
		ZERO = fromInt(0);
		ONE = fromInt(1);
		TWO = fromInt(2);
		// divideLong(2) computes (1048576 << 20) / 2097152 = 524288, exactly 0.5.
		HALF = fromInt(1).divideLong(2);
		MINUS_HALF = fromInt(-1).divideLong(2);
		MINUS_ONE = fromInt(-1);
		// Raw 1 is the smallest positive step, 2^-20.
		EPSILON = fromRaw(encodeRaw(1L));
		TOLERANCE = encodeScaled(1, 0, -5);
	}

	/* decodes an embedded string with a rolling five-value XOR key */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 113;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Goes through toRaw: set(3) stores 3145728, while set(encodeRaw(3)) stores 3.
	 */
	public FixedPoint set(long value) {
		raw = toRaw(value);
		return this;
	}

	public FixedPoint set(FixedPoint other) {
		raw = other.raw;
		return this;
	}

	/**
	 * toFixed hands back a pooled instance that is released here once its raw is copied, so it
	 * must not be one the caller still holds.
	 */
	public FixedPoint set(FixedSource source) {
		FixedPoint value = source.toFixed();
		raw = value.raw;
		value.release();
		return this;
	}

	public FixedPoint set(FixedValue value) {
		raw = value.rawValue();
		return this;
	}

	public FixedPoint set(float value) {
		return set((double) value);
	}

	public FixedPoint set(double value) {
		// Multiplies by 2^20 and truncates toward zero, so 1.5 gives 1572864 and -0.0000001 gives
		// 0.
		raw = (long) (value * 1.048576E06);
		return this;
	}

	/**
	 * Both raws are read before the store, so first or second may be this.
	 */
	public FixedPoint setProduct(FixedPoint first, FixedPoint second) {
		raw = multiplyRaw(first.raw, second.raw);
		return this;
	}

	public FixedPoint copy() {
		// The copy comes from the pool and belongs to the caller, who must release it.
		FixedPoint copy = obtain();
		copy.setRaw(raw);
		return copy;
	}

	public FixedPoint setRaw(long raw) {
		this.raw = raw;
		return this;
	}

	/**
	 * Digits are gathered as a plain decimal integer in raw, with divisor holding 10^n for the n
	 * digits after the point (0 while no point has been seen); only at the end is raw shifted into
	 * scale and divided. "1.25" gives 125 and divisor 100, then (125 << 20) / 100 = 1310720. Empty
	 * text gives 0, a sign counts only at the first position, and a second point or any other
	 * non-digit throws ArithmeticException.
	 */
	public FixedPoint parse(PooledText text) {
		raw = 0L;
		int index = 0;
		long divisor = 0L;
		boolean negative = false;
		while (index < text.length()) {
			char ch = text.charAt(index);
			if (index++ == 0) {
				if (ch == '-') {
					negative = true;
					continue;
				}
				if (ch == '+') {
					continue;
				}
			}
			if (ch == '.') {
				if (divisor > 0L) {
					throw new ArithmeticException(new StringBuffer().append(messages[1]).append(text).append("").toString());
				}
				divisor = 1L;
				continue;
			}
			if (ch < '0' || ch > '9') {
				throw new ArithmeticException(new StringBuffer().append(messages[1]).append(text).append("").toString());
			}
			long previous = this.raw;
			long previousDivisor = divisor;
			// Before the point divisor is 0 and stays 0 here, which is how the test below tells
			// integer digits from fractional ones.
			divisor *= 10L;
			this.raw *= 10L;
			this.raw += (long) (ch - 48);
			if (divisor == 0L) {
				// The limit keeps the gathered value within 43 bits so the final shift by 20 still
				// fits a signed long; for integer digits exceeding it throws.
				if ((this.raw & ~0x7ffffffffffL) != 0L) {
					throw new ArithmeticException(new StringBuffer().append(messages[2]).append(text).append("").toString());
				}
				continue;
			}
			// too many fractional digits: keep the precision reached so far
			if ((this.raw & ~0x7ffffffffffL) != 0L) {
				this.raw = previous;
				divisor = previousDivisor;
				break;
			}
		}
		this.raw <<= 20;
		if (divisor > 0L) {
			// Integer division truncates, so decimal detail finer than 2^-20 is lost.
			this.raw /= divisor;
		}
		if (negative) {
			this.raw = -this.raw;
		}
		return this;
	}

	/**
	 * setFraction(0) truncates the magnitude toward zero, so negatives first move down by just
	 * under one unit: -1.5 becomes -2.499999 and then -2, while -2 becomes -2.999999 and stays -2.
	 */
	public FixedPoint floor() {
		if (raw < 0L) {
			raw -= 1048575L;
		}
		setFraction(0);
		return this;
	}

	/**
	 * Mirror of floor: positives move up by just under one unit before truncation, so 1.5 gives 2
	 * and 2 stays 2; negatives truncate toward zero, -1.5 giving -1.
	 */
	public FixedPoint ceil() {
		if (raw > 0L) {
			raw += 1048575L;
		}
		setFraction(0);
		return this;
	}

	/**
	 * Keeps the fraction bits of the magnitude and takes the sign only from integer, dropping the
	 * old sign: -1.25 with 3 becomes 3.25, with -3 becomes -3.25.
	 */
	public FixedPoint setIntegerPart(int integer) {
		if (raw < 0L) {
			raw = -raw;
		}
		raw &= 0xfffffL;
		if (integer < 0) {
			raw |= (long) -integer << 20;
			raw = -raw;
		} else {
			raw |= (long) integer << 20;
		}
		return this;
	}

	/**
	 * Integral means the low 20 bits of the magnitude are zero.
	 */
	public boolean isInteger() {
		if (raw < 0L) {
			return (-raw & 0xfffffL) == 0L;
		}
		return (raw & 0xfffffL) == 0L;
	}

	/* replaces the fractional part with 0.digits, keeping the sign */
	public FixedPoint setFraction(int digits) {
		// digits is read as decimal digits after the point through encodeParts, so 5 gives 0.5 and
		// 25 gives 0.25; applied to the magnitude with the sign restored, -1.75 with 5 becomes
		// -1.5.
		if (digits < 0) {
			digits = -digits;
		}
		long fraction = toRaw(encodeParts(0, digits));
		boolean negative = false;
		if (raw < 0L) {
			raw = -raw;
			negative = true;
		}
		raw &= ~0xfffffL;
		raw |= fraction & 0xfffffL;
		if (negative) {
			raw = -raw;
		}
		return this;
	}

	/**
	 * The packed raw value is scaled up by 2^4 into this class's raw scale.
	 */
	public FixedPoint set(PackedValue value) {
		raw = value.rawValue();
		raw <<= 4;
		return this;
	}

	/**
	 * A non-negative long with bit 62 clear, or a negative one with bit 62 set, is an integer and
	 * is shifted into scale, so 3 becomes 3145728; a long whose bit 62 differs from that pattern,
	 * as encodeRaw gives for any small raw, has the bit flipped back and is used as raw.
	 */
	private long toRaw(long value) {
		if (value < 0L) {
			if ((value & 0x4000000000000000L) != 0L) {
				return value << 20;
			}
		} else if ((value & 0x4000000000000000L) == 0L) {
			return value << 20;
		}
		return value ^ 0x4000000000000000L;
	}

	/**
	 * encodeRaw(1) is 0x4000000000000001, which toRaw turns back into raw 1; applying it twice
	 * restores the input.
	 */
	public static final long encodeRaw(long raw) {
		return raw ^ 0x4000000000000000L;
	}

	public static final long encodeParts(int integer, int fraction) {
		return encodeScaled(integer, fraction, 0);
	}

	/* encodes integer.fraction * 10^exponent as a flagged raw value */
	public static final long encodeScaled(int integer, int fraction, int exponent) {
		// Negating a flagged result keeps it flagged, and toRaw then yields the negated raw.
		if (fraction < 0) {
			return -encodeScaled(integer, -fraction, exponent);
		}
		long integerRaw = (long) integer << 20;
		long scale = 1L;
		if (exponent != 0) {
			for (int k = exponent < 0 ? -exponent : exponent; k > 0; k--) {
				scale *= 10L;
			}
			if (fraction == 0) {
				if (exponent < 0) {
					return integerRaw / scale ^ 0x4000000000000000L;
				}
				return integerRaw * scale ^ 0x4000000000000000L;
			}
		} else if (fraction == 0) {
			return integerRaw ^ 0x4000000000000000L;
		}
		int digits;
		// digits becomes the first power of ten above fraction, so 141592 gives 1000000 and is
		// read as 0.141592.
		for (digits = 10; digits <= fraction; digits *= 10) {}
		long fractionRaw = (long) fraction << 20;
		long result;
		// For a positive exponent the fraction is rescaled by scale / digits or divided by digits
		// / scale: encodeScaled(1, 5, 1) has digits 10 and scale 10, part (5 << 20) * 1 = 5242880,
		// result 10485760 + 5242880, which is 15.
		if (exponent > 0) {
			long part;
			if (digits > scale) {
				part = fractionRaw / (digits / scale);
			} else {
				part = fractionRaw * (scale / digits);
			}
			// With a negative integer the fraction extends away from zero, so (-3, 5) gives -3.5.
			if (integer < 0) {
				part = -part;
			}
			if (exponent > 0) {
				result = integerRaw * scale + part;
			} else {
				result = integerRaw + part;
			}
		} else {
			long part = fractionRaw / digits;
			if (integer < 0) {
				part = -part;
			}
			result = integerRaw + part;
			// A negative exponent divides the combined value, truncating toward zero.
			if (exponent < 0) {
				result /= scale;
			}
		}
		return result ^ 0x4000000000000000L;
	}

	private static final long addRaw(long first, long second) {
		return first + second;
	}

	public FixedPoint addLong(long value) {
		raw += toRaw(value);
		return this;
	}

	public FixedPoint add(FixedPoint other) {
		raw = addRaw(raw, other.raw);
		return this;
	}

	public FixedPoint add(FixedValue other) {
		raw = addRaw(raw, other.rawValue());
		return this;
	}

	public FixedPoint addProduct(FixedPoint first, FixedPoint second) {
		raw = addRaw(raw, multiplyRaw(first.raw, second.raw));
		return this;
	}

	public FixedPoint addProduct(FixedValue first, FixedValue second) {
		raw = addRaw(raw, multiplyRaw(first.rawValue(), second.rawValue()));
		return this;
	}

	private static final long subtractRaw(long first, long second) {
		return first - second;
	}

	public FixedPoint subtractLong(long value) {
		raw -= toRaw(value);
		return this;
	}

	public FixedPoint subtract(FixedPoint other) {
		raw = subtractRaw(raw, other.raw);
		return this;
	}

	public FixedPoint subtract(FixedValue other) {
		raw = subtractRaw(raw, other.rawValue());
		return this;
	}

	/* shifts large operands down before multiplying to avoid overflow */
	private static final long multiplyRaw(long first, long second) {
		// Each operand is shifted down 10 bits at a time until it fits in 31 bits, so their
		// product fits a long; shift starts at -20 to remove one scale factor and rises by 10 per
		// reduction before being applied to the product. 1.5 * 2 is 1572864 * 2097152 >> 20 =
		// 3145728, exactly 3; reduced operands lose their low bits.
		long shift = -20L;
		while (first < -2147483647L || first > 2147483647L) {
			first >>= 10;
			shift += 10L;
		}
		while (second < -2147483647L || second > 2147483647L) {
			second >>= 10;
			shift += 10L;
		}
		long product = first * second;
		if (shift < 0L) {
			product >>= (int) -shift;
		} else if (shift > 0L) {
			product <<= (int) shift;
		}
		return product;
	}

	public FixedPoint multiplyLong(long value) {
		raw = multiplyRaw(raw, toRaw(value));
		return this;
	}

	public FixedPoint multiply(FixedPoint other) {
		raw = multiplyRaw(raw, other.raw);
		return this;
	}

	public FixedPoint multiply(FixedValue other) {
		raw = multiplyRaw(raw, other.rawValue());
		return this;
	}

	private static final long divideRaw(long dividend, long divisor) {
		// Shifting the dividend up first keeps 20 fractional bits in the quotient: 1.0 / 2.0 is
		// (2^20 << 20) / 2^21 = 2^19, which is 0.5. A zero divisor throws ArithmeticException from
		// long division.
		return (dividend << 20) / divisor;
	}

	public FixedPoint divideLong(long value) {
		raw = divideRaw(raw, toRaw(value));
		return this;
	}

	public FixedPoint divide(FixedPoint other) {
		raw = divideRaw(raw, other.raw);
		return this;
	}

	public FixedPoint reciprocal() {
		// 1048576 is 1.0 in raw form; a zero raw throws ArithmeticException.
		raw = divideRaw(1048576L, raw);
		return this;
	}

	private static final long moduloRaw(long dividend, long divisor) {
		// Truncating remainder with the sign of the dividend, as Java % gives: 5.5 mod 2 is
		// 5767168 - 2 * 2097152 = 1572864, which is 1.5.
		return dividend - dividend / divisor * divisor;
	}

	public FixedPoint moduloLong(long value) {
		raw = moduloRaw(raw, toRaw(value));
		return this;
	}

	/* interpolates between the reciprocals of from and to, with t clamped to [0, 1] */
	public FixedPoint harmonicInterpolate(FixedValue from, FixedValue to, FixedValue t) {
		// from, to and t are copied into pooled temporaries before this is overwritten, so this
		// may be passed as any argument; all three temporaries are released before returning.
		FixedPoint inverseFrom = obtain();
		inverseFrom.set(from);
		// Raising inputs to TOLERANCE (raw 10) keeps reciprocal away from zero and negative
		// divisors.
		if (inverseFrom.isLessThan(TOLERANCE)) {
			inverseFrom.set(TOLERANCE);
		}
		inverseFrom.reciprocal();
		FixedPoint inverseTo = obtain();
		inverseTo.set(to);
		if (inverseTo.isLessThan(TOLERANCE)) {
			inverseTo.set(TOLERANCE);
		}
		inverseTo.reciprocal();
		FixedPoint factor = obtain();
		factor.set(t);
		if (factor.isLessThan(0L)) {
			factor.set(0L);
		} else if (factor.isGreaterThan(1L)) {
			factor.set(1L);
		}
		set(inverseTo).subtract(inverseFrom);
		multiply(factor);
		add(inverseFrom);
		// When the blend falls below TOLERANCE the final inversion is skipped and inverseFrom is
		// stored as it is.
		if (isLessThan(TOLERANCE)) {
			set(inverseFrom);
		} else {
			reciprocal();
		}
		inverseFrom.release();
		inverseTo.release();
		factor.release();
		return this;
	}

	/**
	 * Long arguments go through toRaw, so isEqualTo(1) compares with 1048576 while a flagged raw
	 * compares raw to raw.
	 */
	public boolean isEqualTo(long value) {
		return raw == toRaw(value);
	}

	public boolean isEqualTo(FixedPoint other) {
		return raw == other.raw;
	}

	public boolean isEqualTo(FixedValue other) {
		return raw == other.rawValue();
	}

	public boolean isGreaterThan(long value) {
		return raw > toRaw(value);
	}

	public boolean isGreaterThan(FixedPoint other) {
		return raw > other.raw;
	}

	public boolean isGreaterThan(FixedValue other) {
		return raw > other.rawValue();
	}

	public boolean isGreaterOrEqual(long value) {
		return raw >= toRaw(value);
	}

	public boolean isGreaterOrEqual(FixedPoint other) {
		return raw >= other.raw;
	}

	public boolean isGreaterOrEqual(FixedValue other) {
		return raw >= other.rawValue();
	}

	public boolean isLessThan(long value) {
		return raw < toRaw(value);
	}

	public boolean isLessThan(FixedPoint other) {
		return raw < other.raw;
	}

	public boolean isLessThan(FixedValue other) {
		return raw < other.rawValue();
	}

	public boolean isLessOrEqual(long value) {
		return raw <= toRaw(value);
	}

	public boolean isLessOrEqual(FixedPoint other) {
		return raw <= other.raw;
	}

	public boolean isLessOrEqual(FixedValue other) {
		return raw <= other.rawValue();
	}

	public boolean isZero() {
		return raw == 0L;
	}

	public boolean isPositive() {
		return raw > 0L;
	}

	public boolean isNonNegative() {
		return raw >= 0L;
	}

	public boolean isNegative() {
		return raw < 0L;
	}

	public boolean isNonPositive() {
		return raw <= 0L;
	}

	public FixedPoint negate() {
		raw = -raw;
		return this;
	}

	private long absRaw(long value) {
		if (value < 0L) {
			value = -value;
		}
		return value;
	}

	private long squareRaw(long value) {
		return multiplyRaw(value, value);
	}

	public FixedPoint square() {
		raw = squareRaw(raw);
		return this;
	}

	/* bitwise integer square root, pre-shifting as far as the value allows */
	private long sqrtRaw(long value) {
		// Negative input throws ArithmeticException carrying the value.
		if (value < 0L) {
			throw new ArithmeticException(new StringBuffer(messages[0]).append(value).toString());
		}
		// The value is pre-shifted by up to 20 bits, 4 fewer each time it would not fit under
		// 2^(62 - shift), so the integer root gains fractional bits; correction later shifts the
		// root by 20 - (20 + shift) / 2 back to scale. For 4.0 (2^22) shift stays 20, the root of
		// 2^42 is 2^21 and correction is 0, giving 2.0.
		long shift = 20L;
		while (value > (1L << (int) (62L - shift)) - 1L) {
			shift -= 4L;
			if (shift <= 0L) {
				shift = 0L;
				break;
			}
		}
		if (shift > 0L) {
			value <<= (int) shift;
		}
		long root = 0L;
		// Bits are tried from 2^31 down, each kept only while the square stays within value, which
		// builds the floor of the integer square root.
		long bit = 2147483648L;
		do {
			root ^= bit;
			if (root * root > value) {
				root ^= bit;
			}
			bit >>= 1;
		} while (bit != 0L);
		long correction = 20L - (20L + shift) / 2L;
		if (correction > 0L) {
			root <<= (int) correction;
		}
		return root;
	}

	public float toFloat() {
		return (float) toDouble();
	}

	public double toDouble() {
		return raw / 1.048576E06;
	}

	public FixedPoint round() {
		// + binds tighter than &, so half a unit is added before the fraction is cleared and
		// halves round toward positive infinity: 1.5 becomes 2 and -1.5 becomes -1.
		raw = raw + 524288L & ~0xfffffL;
		return this;
	}

	/* sqrt(x^2 + y^2), never less than |x| or |y| */
	public FixedPoint hypot(FixedValue x, FixedValue y) {
		// Squares are rescaled by multiplyRaw and summed before sqrtRaw; the result is then raised
		// to at least each component's magnitude.
		raw = sqrtRaw(squareRaw(x.rawValue()) + squareRaw(y.rawValue()));
		long absX = absRaw(x.rawValue());
		if (raw < absX) {
			raw = absX;
		}
		long absY = absRaw(y.rawValue());
		if (raw < absY) {
			raw = absY;
		}
		return this;
	}

	public FixedPoint hypotSquared(FixedValue x, FixedValue y) {
		// Squares the clamped hypot result instead of returning the summed squares directly.
		return hypot(x, y).square();
	}

	public FixedPoint hypot(FixedValue x, FixedValue y, FixedValue z) {
		raw = sqrtRaw(squareRaw(x.rawValue()) + squareRaw(y.rawValue()) + squareRaw(z.rawValue()));
		long absX = absRaw(x.rawValue());
		if (raw < absX) {
			raw = absX;
		}
		long absY = absRaw(y.rawValue());
		if (raw < absY) {
			raw = absY;
		}
		long absZ = absRaw(z.rawValue());
		if (raw < absZ) {
			raw = absZ;
		}
		return this;
	}

	public FixedPoint hypotSquared(FixedValue x, FixedValue y, FixedValue z) {
		return hypot(x, y, z).square();
	}

	public FixedPoint toRadians() {
		return multiply(PI).divideLong(180L);
	}

	public FixedPoint acos() {
		return acos(ONE);
	}

	/**
	 * Computed in double and brought back through set(double), then multiplied by scale; inputs
	 * outside [-1, 1] make Math.acos return NaN, which the long cast stores as 0.
	 */
	public FixedPoint acos(FixedValue scale) {
		set(Math.acos(toDouble()));
		multiply(scale);
		return this;
	}

	public FixedPoint cos() {
		return cos(ONE);
	}

	/**
	 * The angle passes through float before Math.cos, so it is rounded to float precision; the
	 * result is then multiplied by scale.
	 */
	public FixedPoint cos(FixedValue scale) {
		set(Math.cos(toFloat()));
		multiply(scale);
		return this;
	}

	/* (1 - cos(PI * x)) / 2, leaving 0 and 1 unchanged */
	public FixedPoint cosineEase() {
		// 0 and 1 bypass the cosine so the endpoints stay exact; 0.5 goes to cos(PI/2), about 0,
		// then 1, then 0.5.
		if (!isZero() && !isEqualTo(1L)) {
			return multiply(PI).cos().negate().addLong(1L).divideLong(2L);
		}
		return this;
	}

	public FixedPoint sin() {
		return sin(ONE);
	}

	public FixedPoint sin(FixedValue scale) {
		// Uses sin(x) = cos(x - PI/2), shifting this in place first.
		subtract(HALF_PI);
		return cos(scale);
	}

	/**
	 * The argument is in half-turns: 0.5 gives sin(PI/2), about 1.
	 */
	public FixedPoint sinPi() {
		return multiply(PI).sin();
	}

	/* a negative decimals value prints all fractional digits without rounding */
	public PooledText toText(int decimals) {
		// Works on the magnitude and writes the sign separately. For decimals of 0 or more, just
		// under half of the last kept digit is added: 524287 divided by 10 per decimal, so 2
		// decimals add 5242, about 0.005.
		long value = this.raw;
		boolean negative = value < 0L;
		if (negative) {
			value = -value;
		}
		if (decimals >= 0) {
			long rounding = 524287L;
			for (int k = 0; k < decimals; k++) {
				rounding /= 10L;
			}
			value += rounding;
		}
		TextBuilder builder = TextBuilder.obtain();
		long integer = value >> 20;
		if (negative) {
			builder.append('-');
		}
		builder.append(integer);
		long fraction = value & 0xfffffL;
		// With decimals 0 only the rounded integer is printed.
		if (decimals == 0) {
			fraction = 0L;
		}
		if (fraction != 0L) {
			if (fraction < 0L) {
				fraction = -fraction;
			}
			// end marks the length after the last nonzero digit, starting before the point, so a
			// fraction whose printed digits are all zero loses the point too.
			int end = builder.length();
			builder.append('.');
			while (true) {
				// Each pass multiplies the fraction by 10 and takes the bits above 20 as the next
				// digit: 1.25 has fraction 262144, giving 2 and then 5 with nothing left. With
				// negative decimals the count never reaches 0, so the loop runs until the fraction
				// is zero, at most 20 digits since each pass adds a factor of two.
				long scaled = fraction * 10L;
				long digit = scaled >> 20;
				builder.append(digit);
				if (digit != 0L) {
					end = builder.length();
				}
				if (--decimals != 0) {
					fraction = scaled & 0xfffffL;
					if (fraction != 0L) {
						continue;
					}
				}
				// drop trailing zeros
				if (end < builder.length()) {
					builder.setLength(end);
				}
				break;
			}
		}
		return builder.build();
	}

	public PooledText toText() {
		return toText(-1);
	}

	/**
	 * Compares raw only, matching hashCode; other FixedValue types are never equal.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof FixedPoint)) {
			return false;
		}
		return raw == ((FixedPoint) other).raw;
	}

	public int hashCode() {
		return Long.hashCode(raw);
	}

	public String toString() {
		// The pooled text is released once copied into a String.
		PooledText text = toText();
		String result = text.toString();
		text.release();
		return result;
	}

	public long rawValue() {
		return raw;
	}

	/**
	 * Rounds toward zero: negatives get just under one unit added before the arithmetic shift, so
	 * -1.5 (-1572864) gives -524289 >> 20 = -1, where >> alone would give -2.
	 */
	public long integerValue() {
		if (raw < 0L) {
			return raw + 1048575L >> 20;
		}
		return raw >> 20;
	}

	/**
	 * The caller owns the returned instance and gives it back with release.
	 */
	public static FixedPoint obtain() {
		return (FixedPoint) pool.acquire();
	}

	public static FixedPoint fromInt(int value) {
		FixedPoint result = (FixedPoint) pool.acquire();
		result.set(value);
		return result;
	}

	public static FixedPoint fromFloat(float value) {
		FixedPoint result = (FixedPoint) pool.acquire();
		result.set(value);
		return result;
	}

	public static FixedPoint fromDouble(double value) {
		FixedPoint result = (FixedPoint) pool.acquire();
		result.set(value);
		return result;
	}

	public static FixedPoint copyOf(FixedPoint other) {
		FixedPoint result = (FixedPoint) pool.acquire();
		result.set(other);
		return result;
	}

	public static FixedPoint fromValue(FixedValue value) {
		FixedPoint result = (FixedPoint) pool.acquire();
		result.set(value);
		return result;
	}

	/**
	 * value goes through set(long), so it is taken as raw only when flagged by encodeRaw or the
	 * encode methods; an unflagged long is read as an integer.
	 */
	public static FixedPoint fromRaw(long value) {
		FixedPoint result = (FixedPoint) pool.acquire();
		result.set(value);
		return result;
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * Zeroes raw so a reused instance starts at 0; label keeps its previous value.
	 */
	public void initialize() {
		raw = 0L;
	}

	public void cleanup() {}

	// the same operations under the names that the app/ files call them by
	public FixedPoint assign(FixedPoint other) { return set(other); }
	public FixedPoint assign(FixedValue value) { return set(value); }
	public FixedPoint setFromLong(long value) { return set(value); }
	public FixedPoint setFromValue(FixedValue value) { return set(value); }
	public void recycle() { release(); }
	public FixedPoint multiplyInt(int value) { return multiplyLong(value); }
	public FixedPoint divideInt(int value) { return divideLong(value); }
	public FixedPoint addInt(int value) { return addLong(value); }
	public FixedPoint subtractInt(int value) { return subtractLong(value); }
	public boolean isGreaterThanLong(long value) { return isGreaterThan(value); }
	public boolean isLessThanLong(long value) { return isLessThan(value); }
	public boolean isLessThanInt(int value) { return isLessThan(value); }
	public boolean isAtLeastLong(long value) { return isGreaterOrEqual(value); }
	public boolean isAtLeast(FixedValue other) { return isGreaterOrEqual(other); }
	public boolean isAtMostLong(long value) { return isLessOrEqual(value); }
	public boolean isAtMost(FixedValue other) { return isLessOrEqual(other); }
	public boolean equalsLong(long value) { return isEqualTo(value); }
	public boolean isEqualToLong(long value) { return isEqualTo(value); }
	public boolean equalsValue(FixedValue other) { return isEqualTo(other); }
	public FixedPoint invert() { return reciprocal(); }
	public long longValue() { return integerValue(); }
	public boolean greaterThan(FixedValue other) { return isGreaterThan(other); }
	public boolean lessThan(FixedValue other) { return isLessThan(other); }
	public boolean greaterOrEqual(FixedValue other) { return isGreaterOrEqual(other); }
	public FixedPoint blendReciprocal(FixedValue from, FixedValue to, FixedValue t) { return harmonicInterpolate(from, to, t); }
	/**
	 * Static overloads beside the private instance toRaw(long); they return flagged values for the
	 * long-taking methods.
	 */
	public static long toRaw(int integer, int fraction) { return encodeParts(integer, fraction); }
	public static long toRaw(int integer, int fraction, int exponent) { return encodeScaled(integer, fraction, exponent); }

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need no catch.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
