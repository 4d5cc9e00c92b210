package org.simpleframework.xml.transform;

/**
 * The <code>ContinueMatcher</code> matches primitive types to
 * silent transforms. These transforms never fail on reading and
 * fall back to a default value when the text cannot be parsed.
 */
public class ContinueMatcher implements Matcher {

   /**
    * This is used to match the specified class to a transform. If
    * the type is a primitive then a silent transform for it is
    * returned, otherwise this returns null.
    * 
    * @param type field type that is to be matched
    * 
    * @return this method returns the primitive transformers
    */
   @Override
   public Transform match(Class type) throws Exception { 
      // Only primitive classes reach the silent transforms, so wrapper types such as Integer.class
      // fall through to null.
      if(type.isPrimitive()) {         
         if(type == int.class) {
            return new SilentIntegerTransform();
         }
         if(type == boolean.class) {
            return new SilentBooleanTransform();
         }
         if(type == long.class) {
            return new SilentLongTransform();
         }
         if(type == double.class) {
            return new SilentDoubleTransform();
         }
         if(type == float.class) {
            return new SilentFloatTransform();
         }
         if(type == short.class) {
            return new SilentShortTransform();
         }
         if(type == byte.class) {
            return new SilentByteTransform();
         }
         if(type == char.class) {
            return new SilentCharacterTransform();
         }           
      }          
      // Null also covers void.class, the one primitive not listed; returning null leaves the type
      // to whatever other matcher handles it.
      return null;
   }
}
