package ifs.application.fndconnectframework;

/**
 * Local view of {@link FndConnectHandler}: arguments are passed by reference, so the transient
 * invocation views and the processed messages reach the caller unchanged.
 */
public interface FndConnectHandlerLocal extends FndConnectHandler
{
}
