/*
 * Acts as a custom aggregation that joins string values into one comma-separated string and skips
 * null or empty inputs. Each group starts from an empty accumulator, every value is merged through
 * combineAggValue, and the joined string is returned unchanged as the result.
 */
package kd.macc.iba.rsa.model;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.util.StringUtils;

public class EventCustomAggFunction extends CustomAggFunction<String> {
   private static final char userSplitor = ',';

   public EventCustomAggFunction() {
      // Registers under the name event_user_name_concat with a string result type.
      super("event_user_name_concat", DataType.StringType);
   }

   public EventCustomAggFunction(String funName, DataType resultDataType) {
      super(funName, resultDataType);
   }

   @Override
   public String newAggValue() {
      return "";
   }

   @Override
   public String addValue(String aggValue, Object value) {
      return this.combineAggValue(aggValue, (String)value);
   }

   @Override
   public String combineAggValue(String aggValue, String otherValue) {
      StringBuilder sb = new StringBuilder();
      if (StringUtils.isNotEmpty(aggValue)) {
         sb.append(aggValue);
      }

      if (StringUtils.isNotEmpty(otherValue)) {
         // A comma is added only when something came before, so "" then "a" then "b" gives "a,b"
         // with no leading comma, and an empty value adds nothing.
         if (aggValue.length() > 0) {
            sb.append(',');
         }

         sb.append(otherValue);
      }

      return sb.length() > 0 ? sb.toString() : "";
   }

   @Override
   public Object getResult(String aggValue) {
      return aggValue;
   }
}
