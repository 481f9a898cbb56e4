/*
 * Declares an abstract class with no members, so it only adds a shared supertype without state or
 * behavior.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

public abstract class BaseService {

}
