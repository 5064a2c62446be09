/*
 * Answers every HTTP request with an HTML page that encrypts a fixed sentence through Crypto,
 * decrypts it again and prints the plain text, the cipher bytes and the result of the round trip.
 */
package com.raltetix.utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.crypto.Cipher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CryptoServlet extends HttpServlet 
{
    public void init(ServletConfig config) throws ServletException 
    {
        super.init(config);
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        PrintWriter out = new PrintWriter(response.getOutputStream());
        Crypto cry = new Crypto();

        response.setContentType("text/html");

        out.print("<HTML><BODY>");

        String str = "prova di criptazione";
        // getBytes here and new String below both use the platform default charset, so the
        // decrypted text matches the original.
        byte[] cleartext = str.getBytes();

        out.print("testo in chiaro:"+str+"<br>");
        
        byte[] crypto=cry.cipher(cleartext,Cipher.ENCRYPT_MODE);
        
        // The cipher bytes are decoded as text only for display, so this line can show unreadable
        // characters.
        out.print("testo crittografato:"+new String(crypto)+"<br>");
        
        byte[] clear=cry.cipher(crypto,Cipher.DECRYPT_MODE);
        
        out.print("testo in chiaro:"+new String(clear)+"<br>");

        out.println("La servlet funziona correttamente, compilazione n.36<BR>");
        out.print("</BODY></HTML>");

        out.flush();
        out.close();
    }
}
