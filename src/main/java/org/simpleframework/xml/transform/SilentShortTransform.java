package org.simpleframework.xml.transform;

/**
 * Short transform that falls back to zero when reading fails.
 */
class SilentShortTransform implements Transform<Short> {

	@Override
	public Short read(String value) {
		Short result = null;
		try {
			// Out-of-range text like "40000" fails the parse and reads as zero, as does null or
			// malformed text.
			result = Short.valueOf(value);
		} catch (Throwable e) {
			e.printStackTrace();
			result = 0;// 默认转换为Short的0
		}
		return result;
	}

	@Override
	public String write(Short value) {
		return value.toString();
	}

}
