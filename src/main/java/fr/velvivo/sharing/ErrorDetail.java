package fr.velvivo.sharing;

public final class ErrorDetail {
    public final String message;
    public final String detail;
    public final int code;

    /**
     * The constructor takes the code first, unlike the field order.
     */
    public ErrorDetail(int code, String message, String detail) {
        this.message = message;
        this.detail = detail;
        this.code = code;
    }
}
