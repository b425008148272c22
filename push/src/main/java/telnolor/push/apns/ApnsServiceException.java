package telnolor.push.apns;

/**
 * APNs refused a notification; the error type comes from the reason APNs gave.
 */
public class ApnsServiceException extends RuntimeException {

	private final ApnsService.ErrorType errorType;

	public ApnsServiceException(ApnsService.ErrorType errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	public ApnsService.ErrorType getErrorType() {
		return errorType;
	}

	public boolean isErrorType(ApnsService.ErrorType type) {
		return errorType == type;
	}
}
