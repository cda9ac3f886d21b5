/*
 * Serves the start page: a GET to the root path returns the name index.html, which Spring MVC
 * resolves as a view rather than writing it as the response body.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Стартовая страница
 */
@SwaggerDefinition(tags = {@Tag(name = "Главная страница", description = "Главная страница")})
@Api(value = "Главная страница", tags = "Главная страница")
@Controller
public class StartPageController {

    @GetMapping("/")
    public String startPage(Model model) {

        return "index.html";
    }


}
