/*
 * Stand-in for Oracle's JAZN, which can't be had here (see README.md).
 * A user of a realm; XMLRealmUser is the one kind the stand-in has.
 */
package oracle.security.jazn.realm;

public abstract class RealmUser
{
}
