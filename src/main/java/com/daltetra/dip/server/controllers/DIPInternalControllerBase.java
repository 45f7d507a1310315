package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class DIPInternalControllerBase {
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(JSON.json(data));
    }
}
