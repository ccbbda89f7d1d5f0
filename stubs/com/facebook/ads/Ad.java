// Stand-in for the Audience Network ad SDK, which no registry here serves: an ad, as listeners receive it.
package com.facebook.ads;

public interface Ad {
}
