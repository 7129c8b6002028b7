/*
 * The three EULA modes; Util maps the manifest string to them.
 */
package com.valdelin;

/**
 * Who shows the EULA, from the manifest's com.valdelin.EulaMode: "none", "developer" or
 * "valdelin".
 */
enum EulaMode {
    NoEula, Developer, ValdeLin
}
