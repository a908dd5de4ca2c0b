// Stand-in for the platform's open API exception.
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {
    public OpenApiException(ApiErrorCode code, String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }
}
