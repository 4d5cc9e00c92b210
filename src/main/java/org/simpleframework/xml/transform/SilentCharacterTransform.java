package org.simpleframework.xml.transform;

/**
 * Character transform that falls back to the null character when
 * reading fails.
 */
class SilentCharacterTransform implements Transform<Character> {

	@Override
	public Character read(String value) {
		Character result = null;
		try {
			// Only the first character is kept, so "abc" reads as 'a'; empty or null text reads as
			// the null character.
			result = value.charAt(0);
		} catch (Throwable e) {
			e.printStackTrace();
			result = (char) 0;// 默认转换为Character的0
		}
		return result;
	}

	@Override
	public String write(Character value) {
		return value.toString();
	}

}
