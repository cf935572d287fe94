package com.lanlavex.jira.servlet;

import com.lanlavex.jira.ao.SAMLConfigData;
import com.lanlavex.jira.service.SAMLConfigService;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfServlet extends HttpServlet {
    private final SAMLConfigService samlConfigService;

    public ConfServlet(SAMLConfigService samlConfigService) {

        this.samlConfigService = samlConfigService;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String nameId = request.getParameter("nameAttribute");
        SAMLConfigData conf = samlConfigService.getFirst();
        conf.setNameAttr(nameId);
        conf.save();
        response.setStatus(200);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {

    }
}
