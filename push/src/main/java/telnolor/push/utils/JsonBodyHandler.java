package telnolor.push.utils;

import groovy.json.JsonSlurper;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import telnolor.push.fcm.HttpException;

/**
 * Parses 200 and 201 response bodies as UTF-8 JSON. Every other status is handed to
 * errorSubscriber.
 */
public class JsonBodyHandler<CONTENT> implements HttpResponse.BodyHandler<CONTENT> {

	public static <CONTENT> HttpResponse.BodyHandler<CONTENT> of() {
		// The error body is read as UTF-8 text and thrown as an HttpException with the status
		// code. The response never yields a CONTENT value.
		return new JsonBodyHandler<>(info -> HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8), content -> {
			throw new HttpException(info.statusCode(), content);
		}));
	}

	public static <CONTENT> HttpResponse.BodyHandler<CONTENT> of(BiFunction<HttpResponse.ResponseInfo,Map<String,Object>,? extends RuntimeException> exceptionBuilder) {
		// The error body must itself be JSON. It is parsed once fully received, the parsed map is
		// given to exceptionBuilder, and the exception it returns is thrown.
		return new JsonBodyHandler<>(info -> HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8), content ->  {
			throw exceptionBuilder.apply(info, (Map<String, Object>) new JsonSlurper().parseText(content));
		}));
	}

	private final Function<HttpResponse.ResponseInfo, HttpResponse.BodySubscriber<CONTENT>> errorSubscriber;

	public JsonBodyHandler(Function<HttpResponse.ResponseInfo, HttpResponse.BodySubscriber<CONTENT>> errorSubscriber) {
		this.errorSubscriber = errorSubscriber;
	}

	@Override
	public HttpResponse.BodySubscriber<CONTENT> apply(HttpResponse.ResponseInfo responseInfo) {
		switch (responseInfo.statusCode()) {
			case 200:
			case 201:
				// Unchecked cast: the parsed JSON is returned as it is, so CONTENT must match the
				// body's shape. The body is parsed once fully received, so parsing never blocks.
				return (HttpResponse.BodySubscriber<CONTENT>) HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8), (text) -> new JsonSlurper().parseText(text));
			default:
				return errorSubscriber.apply(responseInfo);
		}
	}
}
