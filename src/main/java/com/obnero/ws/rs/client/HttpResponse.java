/*
 * Wraps a JAX-RS response and classifies it by status once, in the constructor: a 2xx body goes
 * through the supplied reader, 422 is read as a validation error collection, 522 as an uncaught
 * server error, and every other status throws HttpResponseException straight away. Stored 422 and
 * 522 failures surface later when getOutput is called, so a caller of getOutput gets either the
 * output or an exception. The Class and GenericType constructors only adapt into the reader
 * function.
 */
package com.obnero.ws.rs.client;

import com.obnero.core.model.UncaughtError;
import com.obnero.core.model.ValidationErrorCollection;
import com.obnero.core.model.ValidationException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

public class HttpResponse<O> {

    private final int httpStatusCode;
    private final O output;
    private final ValidationErrorCollection validationErrors;
    private final UncaughtError uncaughtError;


    public HttpResponse(Response response, Function<Response, O> entityReader) {
        this.httpStatusCode = response.getStatus();

        if (isSuccessful()) {
            output = entityReader.apply(response);
            validationErrors = null;
            uncaughtError = null;
        } else if(isUnproccessable()) {
            output = null;
            validationErrors = response.readEntity(ValidationErrorCollection.class);
            uncaughtError = null;
        } else if(!isUncaughtError()) {
            output = null;
            validationErrors = null;
            uncaughtError = null;
            Object entity = "No entity returned";
            if(response.hasEntity()) {
                Object responseEntity = response.getEntity();
                if(responseEntity instanceof InputStream) {
                    // InputStreamReader without a charset decodes with the platform default, and
                    // the lines are rejoined with newlines.
                    entity = new BufferedReader(new InputStreamReader((InputStream) responseEntity)).lines().collect(Collectors.joining("\n"));
                } else {

                    entity = "Entity was returned but could not be read";
                }
            }
            throw new HttpResponseException("The response was invalid. Http Status Code: " + response.getStatus() + "\nResponse returned: " + entity.toString(), httpStatusCode);

        } else {
            output = null;
            validationErrors = null;
            uncaughtError = response.readEntity(UncaughtError.class);
        }
    }

    public HttpResponse(Response response, GenericType<O> genericType) {

        this(response, responseToRead -> responseToRead.readEntity(genericType));
    }

    public HttpResponse(Response response, Class<O> oClass) {
        this(response, responseToRead -> responseToRead.readEntity(oClass));
    }

    public int getHttpStatusCode() {

        return httpStatusCode;
    }

    /**
     * For 422 this throws a ValidationException carrying the stored errors, for 522 an
     * HttpResponseException with the server's stack trace text, and otherwise it returns the value
     * the reader produced.
     */
    public O getOutput() {

        if (isUnproccessable()) {

            throw new ValidationException(validationErrors);
        }

        forceExceptionOnServerError();

        return output;
    }

    void forceExceptionOnServerError() {

        if(isUncaughtError()) {

            throw new HttpResponseException("The URL returned a exception: " + uncaughtError.getStackTrace(), httpStatusCode);
        }
    }

    public ValidationErrorCollection getValidationErrors() {
        return validationErrors;
    }

    public boolean isSuccessful() {

        // familyOf maps 200 to 299 to SUCCESSFUL, so 204 No Content also counts and the reader is
        // applied to an empty body.
        return Response.Status.Family.SUCCESSFUL == Response.Status.Family.familyOf(httpStatusCode);
    }

    public boolean isUnproccessable() {

        return 422 == getHttpStatusCode();
    }

    public boolean isUncaughtError() {

        // 522 is the status this client treats as carrying an UncaughtError body.
        return 522 == getHttpStatusCode();
    }

    public boolean isGatewayTimeout() {

        return Response.Status.GATEWAY_TIMEOUT.getStatusCode() == getHttpStatusCode();
    }

    public UncaughtError getUncaughtError() {
        return uncaughtError;
    }

    /**
     * Extends ValidationException, so a catch of ValidationException also receives these failures
     * along with their status code.
     */
    public static class HttpResponseException extends ValidationException {

        public HttpResponseException(String message, int httpStatusCode) {
            this(getCollectionForSingleMessage(message), httpStatusCode);
        }

        public HttpResponseException(ValidationErrorCollection validationErrorCollection, int httpStatusCode) {

            super(validationErrorCollection, httpStatusCode);
        }

    }

}
