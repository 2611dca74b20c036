/*
 * ResponseResult subtype that adds an error string; status and message go to the parent
 * constructor.
 */
package sw.programme.endecloudserver.model;

public class ResponseErrorResult extends ResponseResult{
   private final String error;

   public ResponseErrorResult(int status, String message, String error) {
      super(status, message);
      this.error = error;
   }

   public String getError() {
      return error;
   }
}
