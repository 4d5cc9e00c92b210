package org.simpleframework.xml.transform;

/**
 * Double transform that falls back to zero when reading fails.
 */
class SilentDoubleTransform implements Transform<Double> {

	@Override
	public Double read(String value) {
		Double result = null;
		try {
			// Any parse failure, including null or malformed text, reads as zero; text such as
			// "NaN" parses without falling back.
			result = Double.valueOf(value);
		} catch (Throwable e) {
			e.printStackTrace();
			result = 0.0D;// 默认转换为Double的0
		}
		return result;
	}

	@Override
	public String write(Double value) {
		return value.toString();
	}

}
