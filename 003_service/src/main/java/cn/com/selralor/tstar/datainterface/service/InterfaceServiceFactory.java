/*
 * Gives out one shared instance per implementation class of InterfaceService through a singleton
 * factory. create(String) loads the class by name and passes it to create(Class), which checks the
 * class, builds it with its public no-argument constructor on first request, and afterwards
 * returns the cached instance.
 */
package cn.com.selralor.tstar.datainterface.service;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class InterfaceServiceFactory {
    private static InterfaceServiceFactory instance = new InterfaceServiceFactory();
    
    public static InterfaceServiceFactory getFactory() {
        return instance;
    }
    
    private Map<Class, InterfaceService> services;

    private InterfaceServiceFactory() {
        services = new HashMap<>();
    }
    
    public InterfaceService create(String className) throws Exception {
        Class clazz = Class.forName(className);
        return create(clazz);
    }
    
    public InterfaceService create(Class clazz) throws Exception {
        // getInterfaces returns only interfaces the class itself declares, so a subclass that
        // inherits InterfaceService from its parent is rejected.
        Class[] interfaces = clazz.getInterfaces();
        boolean isInterfaceService = false;
        for (Class interfaceClass : interfaces) {
            if (interfaceClass == InterfaceService.class) {
                isInterfaceService = true;
                break;
            }
        }
        if (!isInterfaceService) {
            throw new IllegalArgumentException("Class-"+clazz.getName() + " do not implement InterfaceService");
        }
        // one cached instance per implementation class
        InterfaceService iService = services.get(clazz);
        if (iService == null) {
            // Without a public no-argument constructor this throws NoSuchMethodException, and
            // nothing is cached.
            Constructor cons = clazz.getConstructor();
            InterfaceService service = (InterfaceService) cons.newInstance();
            services.put(clazz, service);
            iService = service;
        }
        return iService;
    }
}
