/*
 * Subclasses the Quercus servlet and overrides service only to delegate to the parent unchanged,
 * so requests are handled exactly as QuercusServlet handles them.
 */
package wc.jetty;

import com.caucho.quercus.servlet.QuercusServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class jettyQuercus extends QuercusServlet {
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.service(request, response);
    }
}
