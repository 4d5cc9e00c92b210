/*
 * Gives access to the current connection, which IabHelperImpl nulls on disconnect.
 */
package net.cynelin.billing.utils;

interface IapServiceConnectionProvider
{
    IapServiceConnection getServiceConnection();
}
