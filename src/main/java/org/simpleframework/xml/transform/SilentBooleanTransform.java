package org.simpleframework.xml.transform;

/**
 * Boolean transform that falls back to false when reading fails.
 */
class SilentBooleanTransform implements Transform<Boolean> {

	@Override
	public Boolean read(String value) {
		Boolean result = null;
		try {
			// Boolean.valueOf never throws: any text other than a case-insensitive "true",
			// including null, reads as false.
			result = Boolean.valueOf(value);
		} catch (Throwable e) {
			e.printStackTrace();
			result = false;// 默认转换为false
		}
		return result;
	}

	@Override
	public String write(Boolean value) {
		return value.toString();
	}

}
