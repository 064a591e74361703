package com.velvovik.internal.impl

/** The manager builder under its other name. */
typealias ManagerBuilderImpl = CasManagerBuilder
