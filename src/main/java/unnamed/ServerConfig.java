/*
 * Data holder for a server's host, credentials, port and flags; the constructor sets no fields.
 */
package unnamed;

public final class ServerConfig {
    public String host;
    public String user;
    public String password;
    public boolean secure = false;
    public int port;
    public boolean enabled;
    
    public ServerConfig(Object config)
    {
      
    }
}
