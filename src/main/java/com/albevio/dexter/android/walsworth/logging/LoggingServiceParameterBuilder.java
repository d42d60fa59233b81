/*
 * Collects the arguments for the ten-argument logClientEvent through chained setters, each of
 * which returns the builder, and send forwards them in one call. Fields that are not set keep
 * their defaults, so any subset of setters may be called in any order before send.
 */
package com.albevio.dexter.android.walsworth.logging;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

public class LoggingServiceParameterBuilder {

    private LoggingService _service;
    private String _entityId;
    private LoggingService.ClientEvent _event;
    private LoggingService.ClientEventErrorType _errorType;
    /**
     * These four fields have no setter in this class and stay null, and logClientEvent leaves null
     * values out of the data string it builds.
     */
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    /**
     * Unlike the other fields, this one defaults to empty rather than null, so an unset message
     * still appears in the data string as message= with no value.
     */
    private String _message = "";
    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;

    public LoggingServiceParameterBuilder(LoggingService service) {
        this._service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(String id) {
        this._entityId = id;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
        this._event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
        this._errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String message) {
        this._message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
        this._reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
        this._payload = payload;
        return this;
    }

    public void send() {
        // The debug line is written before the call, and logClientEvent hands the HTTP send to the
        // background executor, so send returns before the request is made; the fields are not
        // reset, so calling send again repeats the same event.
        DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId + " _event: " + _event + " _errorType: " + _errorType + " _integratorId: " + _integratorId + " _articleId: " + _articleId + " _responseSizeExpected: " + _responseSizeExpected + " _responseSizeActual: " + _responseSizeActual + "_message: " + _message + " _reason: " + _reason + " _payload: " + _payload);
        _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _message, _reason, _payload);
    }

}
