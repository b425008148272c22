/*
 * Unchecked exception that carries an HTTP status code alongside its detail message.
 */
package telnolor.push.fcm;

public class HttpException extends RuntimeException {

	private final int statusCode;

	public HttpException(int statusCode, String detail) {
		super(detail);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
