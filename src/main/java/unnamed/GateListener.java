package unnamed;

/**
 * Gets each gateway reply text, or an error message after failure.
 */
public interface GateListener {
    
    public void onResponse(String content);
    public void onError(String error);
}
