package org.simpleframework.xml.transform;

/**
 * Long transform that falls back to zero when reading fails.
 */
class SilentLongTransform implements Transform<Long> {

	@Override
	public Long read(String value) {
		Long result = null;
		try {
			// Text beyond the long range, or null or malformed text, fails the parse and reads as
			// zero.
			result = Long.valueOf(value);
		} catch (Throwable e) {
			e.printStackTrace();
			result = 0L;// 默认转换为Long的0
		}
		return result;
	}

	@Override
	public String write(Long value) {
		return value.toString();
	}

}
