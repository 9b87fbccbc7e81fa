/*
 * Stand-in for CSN's printer SDK, which no registry serves: MainActivity only creates it, and no
 * line of the app prints.
 */
package com.csnprintersdk.csnio;

public class CSNPOS {
}
