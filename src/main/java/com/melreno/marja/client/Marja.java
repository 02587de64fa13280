/*
 * Starts the application as a MIDlet. The constructor keeps translations in memory, registers a
 * CalendarNameFormatter under a class loaded by name, disables caches, initialises the
 * ApplicationController with a NokiaS40Presenter wrapping this MIDlet, and publishes the instance
 * in midlet. startApp and destroyApp hand off to the controller.
 */
package com.melreno.marja.client;

import javax.microedition.midlet.MIDlet;

import unnamed.ApplicationController;
import unnamed.CacheRegistry;
import unnamed.CalendarNameFormatter;
import unnamed.NokiaS40Presenter;
import unnamed.ServiceLocator;
import unnamed.Translations;

public class Marja extends MIDlet
{

    public Marja()
    {
        Translations.setInMemory(true);
        // appClass keeps the loaded Class, so later constructions skip the lookup.
        ServiceLocator.register(appClass != null ? appClass : (appClass = loadClass("unnamed.Formatter")), new CalendarNameFormatter());
        CacheRegistry.disableCaches();
        NokiaS40Presenter nokias40presenter = new NokiaS40Presenter(this);
        ApplicationController.getInstance().init(nokias40presenter);
        midlet = this;
    }

    protected void startApp()
    {
        ApplicationController.getInstance().start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean flag)
    {
        ApplicationController.getInstance();
        ApplicationController.destroy();
    }

    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // A missing class is rethrown as the unchecked NoClassDefFoundError.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    public static MIDlet midlet;
    private static Class appClass;
}
