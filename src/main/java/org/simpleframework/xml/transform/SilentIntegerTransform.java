package org.simpleframework.xml.transform;

/**
 * Integer transform that falls back to zero when reading fails.
 */
class SilentIntegerTransform implements Transform<Integer> {

	@Override
	public Integer read(String value) {
		Integer result = null;
		try {
			// Text beyond the int range, such as "2147483648", fails and reads as zero, as does
			// null or malformed text.
			result = Integer.valueOf(value);
		} catch (Throwable e) {
			e.printStackTrace();
			result = 0;// 默认转换为Integer的0
		}
		return result;
	}

	@Override
	public String write(Integer value) {
		return value.toString();
	}

}
