// Stand-in for the code protector's marker annotation; it changes nothing here.
package com.bytedance;

public @interface JProtect {
}
