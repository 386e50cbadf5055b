/*
 * Declares an empty class with no members or behaviour.
 */
package cgn.csta.configdbclient.entity;

public class ComponentFactory {
}
