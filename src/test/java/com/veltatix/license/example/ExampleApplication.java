package com.veltatix.license.example;

import com.veltatix.license.common.verify.DefaultLicenseVerifier;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host application: imports the verifier and has one endpoint for its interceptor to guard.
 */
@SpringBootApplication
@Import(DefaultLicenseVerifier.class)
@RestController
public class ExampleApplication {

    @GetMapping("/")
    public String hello() {
        return "hello";
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
