/*
 * Feign error decoder that turns a failed HTTP response into a CoreException with the same status
 * code and the raw response body as its reason.
 */
package ru.ixravik.uc.plugin.conveyor.exception;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.springframework.http.HttpStatus;

public class CustomErrorDecoder implements ErrorDecoder{
    @SneakyThrows
    @Override
    public Exception decode(String s, Response response) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Without a body the reason is an empty string.
        if (response.body() != null) {
            InputStream in = response.body().asInputStream();
            in.transferTo(body);
        }
        // HttpStatus.valueOf throws for a code with no enum constant.
        return new CoreException(HttpStatus.valueOf(response.status()), body.toString());
    }
}
