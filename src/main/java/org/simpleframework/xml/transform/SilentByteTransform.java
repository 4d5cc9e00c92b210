package org.simpleframework.xml.transform;

/**
 * Byte transform that falls back to zero when reading fails.
 */
class SilentByteTransform implements Transform<Byte> {

	@Override
	public Byte read(String value) {
		Byte result = null;
		try {
			// Out-of-range text like "200" fails the parse and reads as zero, as does null or
			// malformed text.
			result = Byte.valueOf(value);
		} catch (Throwable e) {
			e.printStackTrace();
			result = 0;// 默认转换为Byte的0
		}
		return result;
	}

	@Override
	public String write(Byte value) {
		return value.toString();
	}

}
