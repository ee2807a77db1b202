package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.net.ConnectionHandler;

/**
 * Encrypted connection.
 */
public interface EncryptedConnectionHandler extends ConnectionHandler {

    /**
     * Return the connection encryption handler.
     * 
     * @return associated connection encryption
     */
    ConnectionEncryption getEncryption();
}
