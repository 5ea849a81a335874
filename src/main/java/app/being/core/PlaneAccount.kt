package app.being.core

// a signed-in account on one plane
data class PlaneAccount(val user: String, val email: String, val name: String)
