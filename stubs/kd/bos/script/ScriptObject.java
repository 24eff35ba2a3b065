// Stand-in for the platform's script-visible object: a property or element the Java object does
// not have is asked of __getUndefinedProperty / __getUndefinedElement.
package kd.bos.script;

public interface ScriptObject {
    default Object __getUndefinedProperty(String propertyName) {
        return null;
    }

    default Object __getUndefinedElement(Object element) {
        return null;
    }
}
