package com.zenvalia.realtimebiz.admin.j2ee;

import com.zenvalia.realtimebiz.admin.AdminServer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This simple servlet context listener makes sure that an instance of AdminServer
 * is created at initialization time.
 */
public class AdminServerContext  implements ServletContextListener
{

	/**
	 * Close any resources allocated by this class [de-initialize]. 
	 */
	public void contextDestroyed(ServletContextEvent arg0)
	{
		/*no nonclosable resources are allocated yet*/
	}

	/**
	 * Initialize resources [Create AdminServer]. 
	 */
	public void contextInitialized( ServletContextEvent arg0 )
	{
		/*Create AdminServer*/
		AdminServer.getInstance();
	}

}
