/**
 * Marks this relocated Adventure internal package as internal API, not for outside use.
 */
@ApiStatus.Internal
package com.sollevel.minetro.lib.kyori.adventure.internal;

import org.jetbrains.annotations.ApiStatus;
