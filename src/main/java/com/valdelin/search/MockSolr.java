package com.valdelin.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MockSolr extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public MockSolr() {
		super();
	}


	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			// Delays GET responses by one second. An interrupt is printed and ignored.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		
		InputStream inputStream = request.getInputStream(); 
		// No charset is given, so the body is read with the platform default encoding.
		InputStreamReader streamReader = new InputStreamReader(inputStream);
		BufferedReader reader = new BufferedReader(streamReader);
		System.out.println("START READREQUEST");
		// print the first line of the request body
		System.out.println(reader.readLine());  
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		
		doWriteTest(out);
	}
	
	protected void doWriteTest(PrintWriter out) {
		System.out.println("START Response");
		out.println("\ufeffKöln World");
	}
	
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		InputStream inputStream = request.getInputStream(); 
		InputStreamReader streamReader = new InputStreamReader(inputStream);
		BufferedReader reader = new BufferedReader(streamReader);
		System.out.println("START");
		// print the first line of the request body
		System.out.println(reader.readLine());  
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		
		doWriteTest(out);
	}
}
