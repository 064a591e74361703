package com.velvovik.internal.impl

/** A manager known by its id only. */
class ManagerInfo(val managerID: String)
