/*
 * Empty package-private class with no fields, methods or behaviour.
 */
package sk.calderen.chabad;

class ChabadApplication_ComponentTreeDeps {
}
