/*
 * Single-method command interface that the billing request classes implement through execute().
 */
package net.cynelin.billing.utils;

interface IapRequest {
	void execute();
}
