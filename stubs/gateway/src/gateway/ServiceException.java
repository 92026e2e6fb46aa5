// Part of the stand-in for the school's gateway (stubs/gateway): a business error, answered as
// HTTP 200 with "response": false and "serviceError": {"code", "message"}.
package gateway;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String SESSION_LOST = "ER401";
    public static final String SESSION_ENDED = "ER05";
    public static final String GOOGLE_NEEDS_CODE = "ER80";
    public static final String INVALID_REGISTER_CODE = "ER10";
    public static final String INVALID_LOGIN = "ER11";
    public static final String EMAIL_LOGIN_REQUIRED = "ER12";
    public static final String SCHOOL_NOT_LINKED = "ER13";
    public static final String NO_SCHOOL_FOR_LOGIN = "ER14";
    public static final String EMAIL_NOT_CONFIRMED = "ER15";
    public static final String UNKNOWN_SERVICE = "ER404";

    private final String code;

    public ServiceException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
