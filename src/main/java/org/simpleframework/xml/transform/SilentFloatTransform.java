package org.simpleframework.xml.transform;

/**
 * Float transform that falls back to zero when reading fails.
 */
class SilentFloatTransform implements Transform<Float> {

	@Override
	public Float read(String value) {
		Float result = null;
		try {
			// Any parse failure, including null or malformed text, reads as zero; text such as
			// "NaN" parses without falling back.
			result = Float.valueOf(value);
		} catch (Throwable e) {
			e.printStackTrace();
			result = 0.0F;// 默认转换为Float的0
		}
		return result;
	}

	@Override
	public String write(Float value) {
		return value.toString();
	}

}
