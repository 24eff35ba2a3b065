// Stand-in for the platform's levels of an operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    Warning,
    Info,
    FatalError
}
