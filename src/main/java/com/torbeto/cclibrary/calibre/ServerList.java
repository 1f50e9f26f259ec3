package com.torbeto.cclibrary.calibre;

import java.util.ArrayList;

/**
 * List of found Calibre servers.
 */
 public class ServerList extends ArrayList<ServerAddress> {

}
