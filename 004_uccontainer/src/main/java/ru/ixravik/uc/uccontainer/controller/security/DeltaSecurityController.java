/*
 * Its single login method returns the fixed view name "signin".
 */
package ru.ixravik.uc.uccontainer.controller.security;

public class DeltaSecurityController {
    public String login() { return "signin";  }
}
