/*
 * Checked exception for failures fetching all catalogs; the message and optional cause pass
 * unchanged to Exception.
 */
package ru.ixravik.uc.uccontainer.exception;

public class GetAllCatalogsException extends Exception {

  public GetAllCatalogsException(String message, Throwable cause) {
    super(message, cause);
  }

  public GetAllCatalogsException(String message) {
    super(message);
  }
}
