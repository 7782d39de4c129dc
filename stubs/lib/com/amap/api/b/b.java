// Stand-in for com.amap.api.b.b, which com.amap.api.b.c names as its segment type and which the
// AMap 3dmap jar does not hold: a plain class, nothing calls its members.
package com.amap.api.b;

public class b {
}
