/* VKORD front end entry point: the front end itself is not part of this repository. */
