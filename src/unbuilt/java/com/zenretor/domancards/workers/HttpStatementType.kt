/*
 * Captures HttpStatement as a type token through a TypeBase subclass.
 */
package com.zenretor.domancards.workers

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

class HttpStatementType : TypeBase<HttpStatement>()
