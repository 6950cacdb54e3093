/*
 * Blocks web requests while the application holds no verified license: the class registers itself
 * as an interceptor for every path and, in preHandle, either lets the request through or answers
 * with a JSON error.
 */
package com.veltatix.license.common.verify.intercepter;

import cn.hutool.json.JSONObject;

import com.veltatix.license.common.base.ErrorEnum;
import com.veltatix.license.common.verify.DefaultLicenseVerifier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 证书校验拦截器：未通过校验时拒绝所有请求
 */
@Configuration
public class LicenseWebMvcConfigurer implements WebMvcConfigurer, HandlerInterceptor {

    @Autowired
    private DefaultLicenseVerifier defaultLicenseVerifier;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this).addPathPatterns("/**");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The verifier's license content is read on each request; non-null is the only pass
        // condition.
        if (defaultLicenseVerifier.getLicenseContent() != null) {
            return true;
        }
        JSONObject body = new JSONObject()
                .set("code", ErrorEnum.LICENSE_VERIFY_FAIL.getCode())
                .set("message", ErrorEnum.LICENSE_VERIFY_FAIL.getMessage())
                .set("errorMsg", defaultLicenseVerifier.errorMsg);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(body.toString());
        // Returning false stops the chain, so the handler never runs and the JSON written above,
        // with code, message and the verifier's errorMsg, is the whole response.
        return false;
    }
}
