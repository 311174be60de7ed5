// Stands in for Figura's Vertex, for building and running Galvevio here.
package org.figuramc.figura.model.rendering;

/** One corner of a face: position, normal and texture coordinates. */
public class Vertex {
    public float x, y, z, nx, ny, nz, u, v;

    public Vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.u = u;
        this.v = v;
    }

    public Vertex copy() {
        return new Vertex(x, y, z, nx, ny, nz, u, v);
    }
}
